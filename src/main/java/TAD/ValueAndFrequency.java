package TAD;

/**
 * One row of a level table: the 1-based level number and its frequency.
 */
class ValueAndFrequency{
  private int value;
  private double freq;

  ValueAndFrequency(int value, double freq){
    this.value=value;
    this.freq=freq;
  }

  int getValue(){
    return value;
  }

  double getFrequency(){
    return freq;
  }
}
