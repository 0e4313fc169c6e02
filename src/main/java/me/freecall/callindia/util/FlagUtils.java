/*
 * Returns true only when every bit of flagTest is set in flagValue, so a zero flagTest always
 * passes.
 */
package me.freecall.callindia.util;

public class FlagUtils {
    public final static boolean hasFlag(int flagValue, int flagTest)
    {
        return (flagValue & flagTest) == flagTest;
    }
}
