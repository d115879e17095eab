package dk.tallazo.coop.generic.adapters;

/**
 * Gives both the pager's page count and the real item count, which differ when an adapter loops.
 */
public interface IndicatablePagerAdapter {
    int getCount();

    int getSize();
}
