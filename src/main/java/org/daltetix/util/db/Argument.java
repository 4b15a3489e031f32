package org.daltetix.util.db;

/**
 * Class that represents a parameter of the XML request.
 */
public class Argument {

  // ==================================
  //  MIEMBERS OF THE CLASS
  // ==================================

  /**
   * Name of the argument
   */
  private String name;

  /**
   * Value of the argument
   */
  private String[] value;

  /**
   * Flag that indicates wether the argument has multiple values possible.
   */
  private boolean multiple;

  /**
   * Optional variable associated to the argument.
   */
  private String variable;

  // =====================
  //  CONSTRUCTOR OF THE CLASS
  // =====================

  /**
   * Constructor that sets the name and value fields of the object
   * @param name The name of the argument
   * @param value The value of the argument
   */
  public Argument(String name,String value){
      this.name=name;
      // Setting a single value always resets multiple to false.
      setValue(value);
  }


  public void setValue(String value) {
              this.value=new String[1];
              this.value[0]=value;
              this.multiple=false;
  }


  /**
   * Constructor that sets the name field of the object
   * @param name The name of the argument
   * Sets multiple to false
   */
  public Argument(String name){
        // value stays null until one of the setValue methods is called.
        this.name=name;
  }

  /**
   * Constructor that sets the name and value fields of the object
   * @param name The name of the argument
   * @param value The value of the argument
   */
  public Argument(String name,String[] value){
      this.name=name;
      setValue(value);
  }



  protected boolean isMultiple(){
      return multiple;
  }

  /**
   * Sets this argument a one single value, but specifing whether it could be multiple or unique.
   * @param value Value of the argument
   * @param multiple Boolean indicating wether it can be multiple o not.
   */
  public void setValue(String value,boolean multiple) {
      // Allows one value while still marking the argument as multiple.
      this.value=new String[1];
      this.value[0]=value;
      this.multiple=multiple;
  }

  /**
   * multiple is derived from the count: two or more values give true, zero or one give false. The
   * array is copied, so later changes by the caller do not leak in. value must not be null.
   */
  public void setValue(String[] value) {
          if (value.length>1) {
              this.multiple=true;
          } else {
              this.multiple=false;
          }
          this.value=value.clone();
  }

  public String getName(){
      return this.name;
  }

  public String[] getValue(){
      // Returns a copy, so callers cannot change the stored values.
      return value.clone();
  }

  protected void setMultiple(boolean multiple){
  this.multiple=multiple;
  }

  public void setVariable(String variable){
    this.variable=variable;
  }

  public String getVariable(){
    return variable;
  }

/**
 * A null value array counts as not empty. An empty array or a null first element counts as empty.
 */
public boolean isEmpty(){
    if (value==null) return false;
    else
    {
      if (value.length==0 || value[0]==null) {return true;}
      else {return false;}
    }
}

    
}
