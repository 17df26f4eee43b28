/*
 * Subclasses FragmentPage3 without changes, inheriting all of its behavior.
 */
package cn.ixbenix.instrument.blue.hartlinkmaxonic.fragment;

import cn.ixbenix.instrument.hart.FragmentPage3;

public class RFragmentPage4 extends FragmentPage3 {
}
