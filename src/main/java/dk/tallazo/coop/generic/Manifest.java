/*
 * Holds permission name strings scoped to the app package, so other code can refer to these custom
 * permissions through constants.
 */
package dk.tallazo.coop.generic;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "dk.coop.kvickly.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "dk.coop.kvickly.permission.MAPS_RECEIVE";
    public static final String RLZ_PUSH_MESSAGE = "dk.coop.kvickly.permission.RLZ_PUSH_MESSAGE";
  }
}
