/*
 * Holds permission name strings as constants, each prefixed with the fenbevio.iseefeld package
 * name.
 */
package fenbevio.iseefeld;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="fenbevio.iseefeld.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="fenbevio.iseefeld.permission.MAPS_RECEIVE";
    }
}
