/*
 * Holds one numbered, typed field value and encodes it as a 7-byte header followed by the value's
 * bytes. The three public fields plus value are set directly or through set, and toBytes reads
 * them. toBytes only succeeds when value's boxed class matches the type code, since each case
 * casts value to one specific class.
 */
package unnamed;

public final class DataField
{    
    public int id;                    // номер поля
    /**
     * Codes used by toBytes: 1 Boolean, 2 Byte, 3 Short, 4 Integer, 5 Long, 6 String (via
     * DataUtils), 7 byte[]. Any other code makes toBytes return null.
     */
    public int type;                  // тип значения (byte, short, int, long, boolean, String, byte[])
    /**
     * toBytes ignores this field and writes the length of the bytes it actually encodes into the
     * header.
     */
    public int length;
    public Object value;              // значение
    
    public DataField() {}
    
    public DataField(int id, int type, int length, Object value)
    {
        set(id, type, length, value);
    }
    
    public void set(int id, int type, int length, Object value)
    {   
        this.id = id;
        this.type = type;
        this.length = length;
        this.value = value;
    }
    
    /**
    * Сериализует значение поля в массив. Формат:
    * байты 0-1 - id поля (short)
    * байт 2 - тип (1 - 7)
    * байты 3-6 - длина данных (int)
    * байты 7-... - данные
    */
    public byte[] toBytes()
    {   
        byte[] val;                     // временный массив для хранения данных поля
        byte[] data = null;             // собственно возвращаемый результат
        int dataLen;                    // длина val
        long temp;
        
        // All multi-byte numbers are written least significant byte first. For example, type 3
        // with value 0x1234 gives val = {0x34, 0x12}.
        switch (type)               // переводим данные с одного типа на другой
        {
            case 1:
                val = new byte[1];
                val[0] = (byte)(((Boolean)value).booleanValue() ? 1 : 0);
                break;
            case 2:
                val = new byte[1];
                val[0] = ((Byte)value).byteValue();
                break;
            case 3:
                // The short is sign-extended into the long, so the mask still yields its high
                // byte: -1 becomes {0xFF, 0xFF}.
                temp = ((Short)value).shortValue();
                val = new byte[2];
                val[0] = (byte)((temp & 255));
                val[1] = (byte)((temp & 65280) >>> 8);
                break;
            case 4:
                temp = ((Integer)value).intValue();
                val = new byte[4];
                val[0] = (byte)((temp & 255));
                val[1] = (byte)((temp & 65280) >>> 8);
                val[2] = (byte)((temp & 16711680) >>> 16);
                // The long mask 0xFF000000 keeps bits 24 to 31 of the sign-extended int, so
                // negative ints also encode to their four two's-complement bytes.
                val[3] = (byte)((temp & 4278190080L) >>> 24);
                break;
            case 5:
                long k = ((Long)value).longValue();
                val = new byte[8];
                int i = 0;
                // Seven passes emit the low seven bytes, shifting k right by 8 each time; the
                // eighth, top byte is stored after the loop.
                for (; i < 7; i++)
                {
                    val[i] = (byte)k;
                    k >>= 8;
                }
                val[i] = (byte)k;
                break;
            case 6: // стринга - тут всяко сложнее
                // A String conversion failure of any kind, including a value that is not a String,
                // is caught here and makes toBytes return null.
                try
                {
                    val = DataUtils.toBytes((String)value);
                }
                catch (Exception e)
                {
                    System.out.println("String->bytes:" + e.toString());
                    e.printStackTrace();
                    val = null;
                }
                break;
            case 7: // массив байтов
                // The array is used as is, so a null value here also ends with a null result.
                val = (byte[])value;
                break;
            default:
                val = null;
        }
        
        // data stays null when no bytes were produced. Callers receive null for an unknown type, a
        // failed string conversion or a null byte array.
        if (val != null)
        {
            dataLen = val.length;
            // возвращаем заголовок \ данные
            data = new byte[dataLen + 7];
            
            // Only the low 16 bits of id are stored. For the Short example with id 5, the full
            // result is {5, 0, 3, 2, 0, 0, 0, 0x34, 0x12}.
            data[0] = (byte)id; // байты 0-1 - id
            data[1] = (byte)(id >>> 8);
            data[2] = (byte)type; // байт 2 - тип
            data[3] = (byte)((dataLen & 255)); // байты 3-6 - длина данных
            data[4] = (byte)((dataLen & 65280) >>> 8);
            data[5] = (byte)((dataLen & 16711680) >>> 16);
            data[6] = (byte)((dataLen & 4278190080L) >>> 24);
            
            for (int i = 0; i < dataLen; i++)
            {
                data[7+i] = val[i];
            }
        }
        return data;
    }
}
