// Stand-in for the TSL utilities (com.uk.tsl.utils) that the TSL ASCII protocol SDK brings; not the vendor's code.
package com.uk.tsl.utils;

import java.util.ArrayList;
import java.util.List;

// A list of observers of values of type T (the simulated reader list never changes, so nothing is sent).
public class Observable<T>
{
  public interface Observer<T>
  {
    void update(Observable<? extends T> observable, T arg);
  }

  private final List<Observer<T>> observers = new ArrayList<>();

  public void addObserver(Observer<T> observer)
  {
    if (!observers.contains(observer))
    {
      observers.add(observer);
    }
  }

  public void removeObserver(Observer<T> observer)
  {
    observers.remove(observer);
  }
}
