package com.ixnezo.annotation;

/**
 * How ViewUtils.inject reads a @ResInject resource.
 */
public enum ResType {
	String
}
