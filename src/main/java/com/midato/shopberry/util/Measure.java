/*
 * One unit of measure read from the measures resource: a name and a display label.
 */
package com.midato.shopberry.util;

import java.io.Serializable;

public final class Measure implements Serializable {
  private String name;
  private String label;
  
  public Measure(String name, String label){
    this.name = name;
    // A null or blank label falls back to the lowercased name, so name KG with no label shows as
    // kg; in that case name must not be null.
    this.label = (label == null || "".equals(label.trim())) ? name.toLowerCase() : label;
  }
  
  public final String getLabel() {
    return this.label;
  }
  
  public final String getName() {
    return this.name;
  }
}
