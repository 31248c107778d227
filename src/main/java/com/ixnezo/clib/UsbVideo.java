package com.ixnezo.clib;

/**
 * A USB camera; its type is Obj.OT_USB_VIDEO.
 */
public class UsbVideo extends Obj {
}
