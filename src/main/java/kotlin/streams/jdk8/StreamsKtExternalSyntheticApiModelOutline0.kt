/*
 * Static helpers wrap an IOException as unchecked and read a ClassValue's entry for a class; one
 * method does nothing.
 */
package kotlin.streams.jdk8

import java.io.IOException
import java.io.UncheckedIOException

object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(e: IOException): UncheckedIOException {
        return UncheckedIOException(e)
    }

    /**
     * ClassValue computes the entry on the first lookup for a class, then returns the cached
     * value.
     */
    @JvmStatic
    fun m(o: ClassValue<*>, c: Class<*>): Any? {
        return o.get(c)
    }

    @JvmStatic
    fun m() {
    }
}
