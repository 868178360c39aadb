// Stand-in for the TSL utilities (com.uk.tsl.utils) that the TSL ASCII protocol SDK brings; not the vendor's code.
package com.uk.tsl.utils;

// A value of type T as it is now.
public class ObservableTypedValue<T>
{
  private final T value;

  public ObservableTypedValue(T value)
  {
    this.value = value;
  }

  public T value()
  {
    return value;
  }
}
