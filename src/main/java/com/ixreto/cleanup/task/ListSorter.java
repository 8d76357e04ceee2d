package com.ixreto.cleanup.task;

import android.os.AsyncTask;
import android.util.Pair;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * In-place list sorting that can be interrupted by cancelling an AsyncTask.
 */
public class ListSorter {
	/**
	 * Sort list.
	 *
	 * Iterative quick sort algorithm that stops as soon as the given task is cancelled.
	 *
	 * What it does: <p>selects the middle element as pivot, separates all elements < pivot and >= pivot. After that it
	 * queues both parts of the list to be sorted the same way.
	 *
	 * @param list
	 * @param comparator
	 * @param me
	 */
	public static <T, Param, Progress, Result> void sortList(List<T> list, Comparator<? super T> comparator, AsyncTask<Param, Progress, Result> me) {
		if (list == null) {
			return;
		}
		
		T pivotElement = null;
		Integer start = new Integer(0);
		// An empty list gives the range (0, -1), which the check below skips, so nothing is
		// swapped.
		Integer end = new Integer(list.size() - 1);
		Integer indexFrom, indexTo, pivot;

		// Holds inclusive index ranges still to sort. They are processed first in, first out, so
		// no recursion depth builds up on large lists.
		LinkedList<Pair<Integer, Integer>> fragmentsQueue = new LinkedList<Pair<Integer, Integer>>();
		fragmentsQueue.addLast(new Pair<Integer, Integer>(start, end));

		/* The algorithm utilizes the pivot element and swaps all elements
		 * that are larger than the pivot element so that they are later
		 * than the pivot element.  At the same time, the smaller ones are
		 * moved to the left of the list.
		 * After the pivot element is selected and we know what elements
		 * should be before/after it we move the pivot element to be exactly
		 * in between those two sets of elements*/

		/* find next sub-list to process */
		while( !fragmentsQueue.isEmpty() && !me.isCancelled())
		{
			Pair<Integer, Integer> startEnd = fragmentsQueue.peekFirst();
			indexFrom = startEnd.first;
			indexTo = startEnd.second;

			fragmentsQueue.removeFirst();

			if (indexFrom < indexTo) {

				// Middle index of the range, e.g. from 2 and to 7 gives 4.
				pivot = indexFrom + ( indexTo - indexFrom )/2;
				pivotElement = list.get( pivot );

				/* Swap the end element with the current pivot element */
				swapElements( list, pivot, indexTo );

				// From here on, every index below pivot holds an element smaller than
				// pivotElement.
				pivot = indexFrom;
				/* iterate over the list and compare each element with the pivot element*/
				for ( int index = indexFrom; index < indexTo && !me.isCancelled(); index++ ) {

					if (comparator.compare( list.get(index), pivotElement) < 0)
					{
						/* if current element is smaller than the pivot swap
						 * them and increase pivot */
						swapElements( list, pivot, index );
						pivot++;
					}

				}

				// Moves the pivot element from the end into its final slot, between the smaller
				// and the not-smaller elements.
				swapElements( list, pivot, indexTo);

				/* Push the sub-lists on the queue */
				fragmentsQueue.addLast(new Pair<Integer, Integer>(indexFrom, pivot-1));
				// Skips the placed pivot. Ranges with from >= to are dropped when they are
				// dequeued.
				fragmentsQueue.addLast(new Pair<Integer, Integer>(++pivot, indexTo));
			}
		}
	}
	
	/** Swaps two elements of the list; expects pos1 not to be greater than pos2. */
	public static <T> void swapElements(List<T> list, int pos1, int pos2)
	{
		// The slot at pos2 is replaced first, so pos1, being lower, keeps its index. Each
		// remove/add can shift the elements that follow.
		if (pos1==pos2) return;
		T temp;
		temp = list.get(pos2);
		list.remove(pos2);
		list.add(pos2, list.get(pos1));
		list.remove(pos1);
		list.add(pos1, temp);
	}
}
