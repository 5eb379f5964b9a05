/*
 * Callback pair receiving an untyped Object on success or failure.
 */
package com.mitavex.vhservice;

public interface Block
{
// ====< Interface >=================================================

    public void successBlock(Object object);
    public void failureBlock(Object object);
}
