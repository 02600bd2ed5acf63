package unnamed;

public abstract interface ByteStream
{
   public abstract int read(byte[] buffer);

   public abstract int write(byte[] buffer);

   public abstract void close2();

   public abstract int available();
}
