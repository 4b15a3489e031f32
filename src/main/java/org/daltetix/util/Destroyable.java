/*
 * Declares a single no-argument destroy callback for objects that can be torn down.
 */
package org.daltetix.util;

public interface Destroyable
{
  public void destroy();
}
