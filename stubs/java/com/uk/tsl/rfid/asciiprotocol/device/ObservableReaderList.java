// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.utils.Observable;

import java.util.ArrayList;
import java.util.List;

// The readers known to the ReaderManager: the one simulated reader, which never comes or goes.
public class ObservableReaderList
{
  private final List<Reader> readers = new ArrayList<>();
  private final Observable<Reader> added = new Observable<>();
  private final Observable<Reader> updated = new Observable<>();
  private final Observable<Reader> removed = new Observable<>();

  ObservableReaderList(Reader reader)
  {
    readers.add(reader);
  }

  public List<Reader> list()
  {
    return readers;
  }

  public Observable<Reader> readerAddedEvent()
  {
    return added;
  }

  public Observable<Reader> readerUpdatedEvent()
  {
    return updated;
  }

  public Observable<Reader> readerRemovedEvent()
  {
    return removed;
  }
}
