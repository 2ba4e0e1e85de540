/*
 * Loads the rtoaster-jni native library once and exposes one native method.
 */
package jp.co.elviro.rtoaster.api.jniwrapper;

public abstract class JniWrapper {

    static {
        System.loadLibrary("rtoaster-jni");
    }

    public static native byte[] a(Object o);
}
