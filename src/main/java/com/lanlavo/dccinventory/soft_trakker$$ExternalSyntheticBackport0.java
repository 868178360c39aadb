/*
 * Declares an empty public final class with no fields, methods or behaviour.
 */
package com.lanlavo.dccinventory;

public final class soft_trakker$$ExternalSyntheticBackport0 {
}
