package atg.commerce.csr.events;

import java.util.List;

/** An agent event that carries the property updates (atg.userprofiling.PropertyUpdate) of the change it records. */
public interface PropertyUpdateEvent {
  List getPropertyUpdates();
}
