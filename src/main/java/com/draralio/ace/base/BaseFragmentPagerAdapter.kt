/*
 * Empty abstract base over FragmentPagerAdapter that passes the FragmentManager straight through.
 */
package com.draralio.ace.base

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

abstract class BaseFragmentPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {


}
