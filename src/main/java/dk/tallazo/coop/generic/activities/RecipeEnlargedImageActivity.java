/*
 * Shows one recipe image loaded from the URL in EXTRA_IMAGE_URL, with a progress bar until loading
 * ends. bindIcon binds the image through the application-wide ImageLoader service. The progress
 * bar is hidden on success, on error and for an empty URL, and the image view is only made visible
 * on success.
 */
package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.imageloader.ImageLoader;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Shows an enlarged recipe image getting by its url.
 */
public class RecipeEnlargedImageActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_URL  = "image_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_enlarged_image);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageView = (ImageView) findViewById(R.id.image);
        bindIcon(imageView, getIntent().getStringExtra(EXTRA_IMAGE_URL));
    }

    private void bindIcon(final ImageView imageView, String url) {
        final ProgressBar progress = (ProgressBar) findViewById(R.id.progress_image);

        if (!TextUtils.isEmpty(url)) {
            // The loader is fetched as a system service of the application context under the
            // library's service name.
            final ImageLoader imageLoader =
                    (ImageLoader) getApplicationContext().getSystemService(
                            "com.google.android.imageloader");
            // Loading can end at bind time or later. The callback handles images that arrive
            // asynchronously, while the returned BindResult handles results settled at bind time.
            // Any other result leaves the progress bar showing until the callback runs.
            ImageLoader.BindResult bindResult = imageLoader.bind(imageView, url, new ImageLoader.Callback() {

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

            if (bindResult == ImageLoader.BindResult.OK) {
                progress.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            } else if (bindResult == ImageLoader.BindResult.ERROR) {
                progress.setVisibility(View.GONE);
            }
        } else {
            // With no URL nothing will load, so only the progress bar is removed and the image
            // view keeps its initial visibility.
            progress.setVisibility(View.GONE);
        }
    }
}
