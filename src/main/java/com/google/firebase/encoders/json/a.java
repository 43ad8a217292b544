/*
 * A singleton object encoder that hands each value and its context to a JsonDataEncoderBuilder
 * helper; encode never returns normally.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class a implements ObjectEncoder<Object> {

  public static final a a = new a();

  private a() {}

  @Override
  public final void encode(Object o, ObjectEncoderContext objectEncoderContext) {
    JsonDataEncoderBuilder.access$3300(o, objectEncoderContext);
    throw null;
  }
}
