/*
 * A factory that passes its stored object and the container to Component, then returns that
 * object.
 */
package com.google.firebase.components;

public final class c implements ComponentFactory {
  public final Object a;

  public c(Object a) {
    this.a = a;
  }

  @Override
  public final Object create(ComponentContainer container) {
    Component.access$3500(a, container);
    return a;
  }
}
