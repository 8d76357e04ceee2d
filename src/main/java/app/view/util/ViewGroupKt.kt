package app.view.util

import android.view.View
import android.view.ViewGroup

/**
 * Each call to iterator() starts a fresh walk from the first child.
 */
val ViewGroup.children: Sequence<View>
    get() = object : Sequence<View> {
        override fun iterator(): Iterator<View> = childIterator()
    }

fun ViewGroup.childIterator() : Iterator<View> {
        class ChildIterator : MutableIterator<View> {
            private var index = 0

            override fun next() = getChildAt(index++) ?: throw IndexOutOfBoundsException()

            override fun hasNext() = index < childCount

            /**
             * Steps index back so the next call to next() returns the child that shifted into the
             * removed slot.
             */
            override fun remove() = removeViewAt(--index)
        }

        return ChildIterator()
    }
