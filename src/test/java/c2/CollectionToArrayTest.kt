/* The library call c2.collectionToArray in both forms, through an iterator that yields a count other than size. */
package c2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    /** A collection whose size says n but whose iterator yields the given items. */
    private fun lying(n: Int, vararg items: Any?) = object : AbstractCollection<Any?>() {
        override val size = n
        override fun iterator() = items.iterator()
    }

    @Test fun oneArgumentFormKeepsWhatTheIteratorYields() {
        assertArrayEquals(arrayOf<Any?>("a", "b"), collectionToArray(listOf("a", "b")))
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4, 5), collectionToArray(lying(2, 1, 2, 3, 4, 5)))
        assertArrayEquals(arrayOf<Any?>(1), collectionToArray(lying(4, 1)))
        assertSame(EMPTY, collectionToArray(emptyList<Any>()))
    }

    @Test fun twoArgumentFormReusesOrGrowsTheArray() {
        val given = arrayOf<Any?>("x", "x", "x", "x")
        val reused = collectionToArray(lying(3, "a", "b"), given)
        assertSame(given, reused)
        assertArrayEquals(arrayOf<Any?>("a", "b", null, "x"), reused)
        val grown = collectionToArray(lying(1, "a", "b", "c"), arrayOfNulls<String>(1) as Array<Any?>)
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), grown)
        assertSame(String::class.java, grown.javaClass.componentType)
        val empty = arrayOf<Any?>("x", "y")
        collectionToArray(emptyList<Any>(), empty)
        assertNull(empty[0])
    }
}
