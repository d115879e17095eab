/*
 * Declares an empty public class with no fields or methods.
 */
package dk.tallazo.coop.generic.ui.fragment;

public class RateThisAppDialogFragment {
}
