/*
 * Orders date groups newest first by comparing the right group's date against the left's.
 */
package com.ixvono.device.ui.pages.datacenter

private class DateGroupDescending : Comparator<DataCenterViewModel.DateGroup> {
    override fun compare(left: DataCenterViewModel.DateGroup, right: DataCenterViewModel.DateGroup): Int =
        compareValues(right.date, left.date)
}
