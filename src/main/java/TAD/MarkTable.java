package TAD;

/**
 * Levels of a vector and their frequencies: 1..k for a categorical vector, the sorted distinct
 * values for a numeric one. value[i] has frequency freq[i].
 */
public class MarkTable implements Cloneable{
  private double[] value;
  private double[] freq;

  public MarkTable(double[] value, double[] freq){
    this.value=value;
    this.freq=freq;
  }

  public double[] getValue(){
    return value;
  }

  public double[] getFrequency(){
    return freq;
  }

  public double getFrequency(int i){
    return freq[i];
  }

  public void remove(){
    value=null;
    freq=null;
  }

  // The arrays are copied, so a cloned vector does not share its table.
  public MarkTable clone(){
    return new MarkTable(value==null ? null : value.clone(), freq==null ? null : freq.clone());
  }
}
