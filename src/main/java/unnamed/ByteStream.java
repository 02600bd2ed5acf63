/*
 * Interface for a byte channel: two calls take byte arrays and return ints, plus close and
 * available.
 */
package unnamed;

public abstract interface ByteStream
{
   public abstract int endTurn(byte[] move);

   public abstract int write(byte[] buffer);

   public abstract void close();

   public abstract int available();
}
