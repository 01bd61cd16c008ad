/*
 * Holds one permission name as a string constant in a nested class.
 */
package tw.talmelio.gprs.old;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "tw.talmelio.gprs.permission.MAPS_RECEIVE";
    }
}
