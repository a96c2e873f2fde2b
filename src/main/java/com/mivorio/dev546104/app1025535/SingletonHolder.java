/*
 * Holds one shared instance, created when the nested Holder class first initializes.
 */
package com.mivorio.dev546104.app1025535;

public final class SingletonHolder {
    private SingletonHolder() {
    }

    static final class Holder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
    }
}
