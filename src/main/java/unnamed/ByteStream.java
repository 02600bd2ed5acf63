package unnamed;

public abstract interface ByteStream
{
   public abstract int read(byte[] buffer);

   public abstract int write(byte[] buffer);

   public abstract void close();

   public abstract int available();
}
