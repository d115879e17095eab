package dk.tallazo.coop.generic.core;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides static convenience methods for dealing with arrays.
 */
public final class ArrayUtils {
    static final String LOG_TAG = ArrayUtils.class.getSimpleName();

    /**
     * This class should not be instantiated.
     */
    private ArrayUtils() {
        // intentionally no-op
    }

    /**
     * Removes the first occurrence of the given value from the given array. This operation instantiates and fills a new
     * array without that occurrence.
     * 
     * @param mask The value to remove.
     * @param array The array to remove the value from.
     * @return A new array without the first occurrence of the value, or the original array if the value was not found.
     */
    public static long[] indexOfAndRemove(long mask, long[] array) {
        // An absent value gives index -1, so remove logs a warning and returns the same array
        // instance.
        int index = indexOf(mask, array);
        return remove(index, array);
    }

    /**
     * Returns a new array leaving out the value at the given index. If the given index is out of bounds, no value is removed from the original array.
     * 
     * @param index The index of the value to remove.
     * @param array The array to remove the value from.
     * @return A new array containing all values except the one at the given index.
     */
    public static long[] remove(int index, long[] array) {
        int oldLength = array.length;
        long[] newArray;

        // A bad index is not an error here: it is logged and the original array, not a copy, is
        // returned, so callers can compare references to detect it.
        if (index < 0 || index >= oldLength) {
            LogWrapper.w(LOG_TAG, String.format("Unable to remove index %d from array of size %d", index, oldLength));
            newArray = array;
        } else {
            newArray = new long[oldLength - 1];

            // copy left side of array
            if (index != 0) {
                System.arraycopy(array, 0, newArray, 0, index);
            }
            // copy right side of array
            if (index != oldLength - 1) {
                // Removing index 1 from {5, 6, 7} copies {5}, then copies one value from index 2
                // to index 1, giving {5, 7}.
                System.arraycopy(array, index + 1, newArray, index, oldLength - index - 1);
            }
        }

        return newArray;
    }

    /**
     * Gets the index of the given value in the given array.
     * 
     * @param mask The value to look for.
     * @param array The array to search in.
     * @return The index of the value or -1 if the value was not found.
     */
    public static int indexOf(long mask, long[] array) {
        int len = array.length;

        for (int i = 0; i < len; i++) {
            if (mask == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Swaps the values at indices i and j in the given array.
     * 
     * @param i The first element to swap.
     * @param j The second element to swap.
     * @param array The array to swap in.
     */
    public static void swap(int i, int j, long[] array) {
        int len = array.length;

        // Unlike the other methods this works in place; invalid indices leave the array untouched
        // and only log.
        if (i < 0 || i >= len || j < 0 || j >= len) {
            LogWrapper.w(LOG_TAG, String.format("Unable to swap indices %d and %d.", i, j));
        } else {
            // swap values
            long swap = array[i];
            array[i] = array[j];
            array[j] = swap;
        }
    }

    /**
     * Adds the value to the end of an existing array.
     * 
     * @param value The value to append.
     * @param array The array to append the value to.
     * @return The new array.
     */
    public static long[] add(long value, long[] array) {
        // Index equal to the length is the one position past the end that insert accepts.
        return insert(array.length, value, array);
    }

    /**
     * Instantiates a new array containing the values of the given array with the given value inserted at the given
     * index.
     * 
     * @param index The index to insert the value at.
     * @param value The value to insert.
     * @param array The array to insert into.
     * @return A new array with the inserted value.
     */
    public static long[] insert(int index, long value, long[] array) {
        int oldLength = array.length;

        // Unlike remove and the swap methods, an invalid index throws here instead of returning
        // the input.
        if (index < 0 || index > oldLength) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        long[] newArray = new long[oldLength + 1];

        // copy to start of newArray
        if (index != 0) {
            System.arraycopy(array, 0, newArray, 0, index);
        }

        // insert value
        newArray[index] = value;

        // copy remainder
        if (index != oldLength) {
            // Inserting 9 at index 1 of {5, 6, 7} copies {5}, sets 9, then shifts 6 and 7 to
            // indices 2 and 3, giving {5, 9, 6, 7}.
            System.arraycopy(array, index, newArray, index + 1, oldLength - index);
        }

        return newArray;
    }

    /**
     * Swaps the value at the given index to the last, while keeping the sequence of the copy.
     * 
     * @param index The index to swap.
     * @param array The array to swap in.
     * @return A copied array with the given index swapped to last. If the index is invalid, the original array is returned.
     */
    public static long[] swapToLast(int index, long[] array) {
        int oldLength = array.length;
        long[] newArray = array;

        if (index < 0 || index >= oldLength) {
            LogWrapper.w(LOG_TAG, String.format("Unable to swap index %d to the last position of array with size %d.", index, oldLength));
        } else {
            // A value already last returns the original array without copying.
            if (index != oldLength - 1) {
                // get value
                long swap = array[index];

                // Moving index 1 of {5, 6, 7} to last gives {5, 7, 6}: the left part stays, the
                // right part shifts left by one.
                newArray = new long[oldLength];
                // copy left side of array
                if (index != 0) {
                    System.arraycopy(array, 0, newArray, 0, index);
                }

                // shift right
                System.arraycopy(array, index + 1, newArray, index, oldLength - index - 1);

                // insert value
                newArray[newArray.length - 1] = swap;
            }
        }

        return newArray;
    }

    /**
     * Swaps the value at the given index to the first, while keeping the sequence of the copy.
     * 
     * @param index The index to swap.
     * @param array The array to swap in.
     * @return A copied array with the given index swapped to first. If the index is invalid, the original array is returned.
     */
    public static long[] swapToFirst(int index, long[] array) {
        int oldLength = array.length;
        long[] newArray = array;

        if (index < 0 || index >= oldLength) {
            LogWrapper.w(LOG_TAG, String.format("Unable to swap index %d to the first position of array with size %d.", index, oldLength));
        } else {
            // A value already first returns the original array without copying.
            if (index != 0) {
                // Moving index 2 of {5, 6, 7, 8} to first gives {7, 5, 6, 8}: the left part shifts
                // right by one, the right part stays.
                newArray = new long[oldLength];

                // get value
                long value = array[index];

                // insert value
                newArray[0] = value;

                // copy left side of array
                System.arraycopy(array, 0, newArray, 1, index);

                // copy right side of array
                if (index != oldLength - 1) {
                    System.arraycopy(array, index + 1, newArray, index + 1, oldLength - index - 1);
                }
            }
        }

        return newArray;
    }

    /**
     * Copies a list of long objects to a long primitive array.
     * 
     * @param source The list to copy the values from.
     * @return A new array containing the values of the list.
     */
    public static long[] toArray(List<Long> source) {
        // A null list yields null rather than an empty array; null elements become 0.
        long[] target = null;

        if (source != null) {
            int index = 0;

            target = new long[source.size()];
            for (Long obj : source) {
                target[index++] = obj != null ? obj : 0;
            }
        }

        return target;
    }

    /**
     * Copies a long primitive array into a list of long objects.
     * 
     * @param source The array to copy the values from.
     * @return A new list containing the values of the array.
     */
    public static List<Long> toList(long[] source) {
        // A null array yields null rather than an empty list.
        List<Long> target = null;

        if (source != null) {
            target = new ArrayList<Long>(source.length);
            for (long value : source) {
                target.add(value);
            }
        }

        return target;
    }
}
