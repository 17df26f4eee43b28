/*
 * Integer constants that HartParamsFragment passes to overridePendingTransition when opening
 * editors.
 */
package cn.ixbenix.instrument.hart;

public final class ActivityAnimRes {
    public static final int reverseEnterAnim = 2130771985;
    public static final int exitAnim = 2130771986;
    public static final int enterAnim = 2130771994;
    public static final int reverseExitAnim = 2130771995;
}
