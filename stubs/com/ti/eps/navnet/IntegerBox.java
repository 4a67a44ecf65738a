/*
 * Stand-in for the outside navnet module's IntegerBox: a mutable int that the handheld
 * stand-in fills in, with only the members this program calls.
 */
package com.ti.eps.navnet;

public class IntegerBox
{
    private int value;

    public IntegerBox( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }
}
