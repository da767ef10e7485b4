/*
 * Copies a collection into an array by walking its iterator, so the result holds exactly the
 * elements the iterator yields, even if that count differs from size. The one-argument form sizes
 * a fresh array from size. The two-argument form reuses the caller's array when it is big enough
 * and otherwise makes a new array of the same component type. Both grow when the iterator outruns
 * the array and trim or null-terminate when it stops early.
 */
package c2

import java.util.Arrays
import java.lang.reflect.Array as JavaArray

/**
 * Shared zero-length result for every empty collection, so that case allocates nothing.
 */
@JvmField
val EMPTY = arrayOfNulls<Any>(0)

// Largest size the result array is grown to.
private const val MAX_SIZE = Int.MAX_VALUE - 2

fun collectionToArray(collection: Collection<*>): Array<Any?> {
   if (collection.isEmpty()) {
      return EMPTY
   }

   val iterator = collection.iterator()
   if (!iterator.hasNext()) {
      return EMPTY
   }

   var elementData = arrayOfNulls<Any>(collection.size)
   var i = 0

   while (true) {
      val count = i + 1
      elementData[i] = iterator.next()
      if (count >= elementData.size) {
         if (!iterator.hasNext()) {
            return elementData
         }

         // Grows by about half: count 4 gives (12 + 1) ushr 1 = 6. A result not above count means
         // the arithmetic overflowed, so the size jumps to MAX_SIZE unless count already reached
         // it.
         var newSize = 3 * count + 1 ushr 1
         if (newSize <= count) {
            if (count >= MAX_SIZE) {
               throw OutOfMemoryError()
            }
            newSize = MAX_SIZE
         }
         elementData = Arrays.copyOf(elementData, newSize)
      } else if (!iterator.hasNext()) {
         // The iterator ended before the array filled, so the copy keeps only the elements
         // actually read.
         return Arrays.copyOf(elementData, count)
      }

      i = count
   }
}

fun collectionToArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
   if (collection.isEmpty()) {
      if (array.size > 0) {
         array[0] = null
      }

      return array
   }

   val iterator = collection.iterator()
   if (!iterator.hasNext()) {
      if (array.size > 0) {
         array[0] = null
      }

      return array
   }

   @Suppress("UNCHECKED_CAST")
   var elementData: Array<Any?> = if (collection.size <= array.size) {
      array
   } else {
      // Reflection keeps the caller's component type, so the new array has the same runtime class
      // as the passed one.
      JavaArray.newInstance(array.javaClass.componentType, collection.size) as Array<Any?>
   }

   var i = 0

   while (true) {
      val count = i + 1
      elementData[i] = iterator.next()
      if (count >= elementData.size) {
         if (!iterator.hasNext()) {
            return elementData
         }

         var newSize = 3 * count + 1 ushr 1
         if (newSize <= count) {
            if (count >= MAX_SIZE) {
               throw OutOfMemoryError()
            }
            newSize = MAX_SIZE
         }
         elementData = Arrays.copyOf(elementData, newSize)
      } else if (!iterator.hasNext()) {
         return if (elementData === array) {
            // Marks the end with null in the slot after the last element. Slots beyond it keep
            // their old contents.
            array[count] = null
            array
         } else {
            Arrays.copyOf(elementData, count)
         }
      }

      i = count
   }
}
