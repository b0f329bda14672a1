/*
 * Holds one process-wide recharge flag, open_recharge, starting false.
 */
package com.rensavo.data;

public class Sdata {
    public static boolean open_recharge=false;
}
