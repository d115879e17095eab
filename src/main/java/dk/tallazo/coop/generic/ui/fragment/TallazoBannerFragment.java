/*
 * Shows one banner image passed in as a parcelable argument and opens the banner's action URL with
 * a view intent when the image is tapped. onActivityCreated requires the argument, then binds the
 * image URL through the image loader. The progress bar is hidden when the image is ready, on an
 * error, or at once when there is no URL. The image view is made visible only after a successful
 * load. Taps reach onClick only when an image URL exists, because the listener is set inside that
 * branch.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.TallazoBanner;

/**
 * Loads coop banner image and shows it, and handles click event. If user clicks on this banner default browser will be
 * opened for provided this banner url.
 */
public class TallazoBannerFragment extends Fragment implements View.OnClickListener {

    public static final String EXTRA_BANNER = "coop_banner";

    private TallazoBanner mCoopBanner;

    /**
     * The banner travels in the arguments, so it is restored along with the fragment.
     */
    public static TallazoBannerFragment newInstance(TallazoBanner banner) {
        TallazoBannerFragment fragment = new TallazoBannerFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_BANNER, banner);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //retrieve arguments
        final Bundle args = getArguments();
        // A missing banner argument fails fast here, before any view is touched.
        if (args == null || !args.containsKey(EXTRA_BANNER)) {
            throw new IllegalStateException("Coop banner data is required.");
        }//endif

        mCoopBanner = args.getParcelable(EXTRA_BANNER);

        //setup image loading
        final View fragmentView = getView();
        final ProgressBar progress = (ProgressBar) fragmentView.findViewById(R.id.progress_image);
        final String imageUrl = mCoopBanner.getBannerImage();

        if (!TextUtils.isEmpty(imageUrl)) {
            final ImageView imageView = (ImageView) fragmentView.findViewById(R.id.image_view);
            imageView.setOnClickListener(this);
            //load image
            ImageLoader imageLoader = (ImageLoader)getActivity().getApplicationContext().getSystemService("com.google.android.imageloader");
            ImageLoader.BindResult bindResult = imageLoader.bind(imageView, imageUrl, new ImageLoader.Callback() {
                @Override
                public void onImageLoaded(ImageView view, String url) {
                    progress.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onImageError(ImageView view, String url, Throwable error) {
                    progress.setVisibility(View.GONE);
                }
            });

            // The bind result covers outcomes already known at bind time: OK shows the image now,
            // ERROR just hides the progress, and LOADING leaves the progress up for the callback
            // to finish.
            if (bindResult == ImageLoader.BindResult.OK) {
                progress.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            } else if (bindResult == ImageLoader.BindResult.ERROR){
                progress.setVisibility(View.GONE);
            }
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_view) {
            String url = mCoopBanner.getActionUrl();
            // A null or empty action URL makes the tap a no-op.
            if (url != null && url.length() > 0) {
                // FLAG_ACTIVITY_NO_HISTORY keeps the launched activity out of the history stack
                // once the user leaves it, and FLAG_ACTIVITY_SINGLE_TOP reuses it if it is already
                // on top.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_FROM_BACKGROUND);
                startActivity(intent);
            }
        }
    }
}
