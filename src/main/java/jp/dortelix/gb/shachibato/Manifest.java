/*
 * Exposes a permission name as a compile-time string constant.
 */
package jp.dortelix.gb.shachibato;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.dortelix.gb.shachibato.permission.C2D_MESSAGE";
    }
}
