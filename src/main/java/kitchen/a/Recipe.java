/*
 * Holds a recipe as the byte array given to the third constructor. The other constructors ignore
 * their argument, and every getter returns a fixed value: 0, null or the simple class name.
 */
package kitchen.a;

public class Recipe {

  private final static String TAG = Recipe.class.getSimpleName();

  protected byte[] bits;

  public Recipe(long time) {
  }

  public Recipe(String text) {
  }

  public Recipe(byte[] bits) {
    this.bits = bits;
  }

  public int getStep() {
    return 0;
  }

  public void setStep(int step) {
  }

  public byte[] getMeta() {
    return null;
  }

  public String getAuther() {
    return null;
  }

  public String getText() {
    return null;
  }

  public byte[] getHtml() {
    return null;
  }

  public Object getMedia() {
    return null;
  }

  @Override
  public String toString() {
    return TAG;
  }

}
