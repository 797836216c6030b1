/*
 * Holds the strings read from one resource at baseId, which setOffset sets, loaded on first use by
 * get. The resource holds two UTF strings: every entry joined, then one char per entry giving its
 * length, and load cuts the first by the second. format looks up a template and formatTemplate
 * fills it, replacing a percent sign and a digit with that argument and a doubled percent sign
 * with one. findLineEnd scans text for the start of the next content.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the string table, loaded lazily from a resource and formatted on request.
 */
public final class StringTable
{
    /** Base resource id of the string table. */
    private static int baseId;

    /** Cached table, null once reset() is called until it is loaded again. */
    private static String[] table;

    public static final String get(int idx)
    {
        if(table == null)
        {
            // Loads on first use; an idx outside the table throws from the array access.
            table = load(0);
        }

        return table[idx];
    }

    private static void reset()
    {
        // setOffset calls this, so the next get loads from the new base.
        table = null;
    }

    private static String[] load(int idx)
    {
        DataInputStream dis = null;
        String bytes = null;
        String lens = null;
        boolean bundled = ResourceLoader.isBundled();

        if(!bundled)
        {
            dis = new DataInputStream(ResourceLoader.openStream(baseId + idx));
        }
        else
        {
            byte[] data = ResourceLoader.readBytes(baseId + idx);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
        }

        try
        {
            try
            {
                bytes = dis.readUTF();
                lens = dis.readUTF();
            }
            finally
            {
                // Only the stream opened through ResourceLoader is closed; the in-memory one needs
                // no closing.
                if(!bundled)
                {
                    ResourceLoader.close(dis);
                }
            }
        }
        catch(IOException ioe)
        {
        }

        // each char of the second string is the length of one entry in the first
        final int count = lens.length();
        // Example: joined text "YesNo" with lengths 3 and 2 gives "Yes" and "No".
        final String[] result = new String[count];
        int offset = 0;

        for(int i=0; i<count; i++)
        {
            final int length = lens.charAt(i) & 0xffff;
            result[i] = bytes.substring(offset, offset + length);
            offset += length;
        }

        return result;
    }

    /**
     * Skips from pos over characters up to and including space and returns the index of the first
     * visible one, or len at the end; at a line break it stops just past it, treating CR LF or LF
     * CR as one break but two equal ones as two. Example: "a\r\nb" from 1 gives 3, "\n\nb" from 0
     * gives 1.
     */
    public static final int findLineEnd(String str, int pos)
    {
        final int len = str.length();
        char c;

        for(;pos < len; pos++)
        {
            c = str.charAt(pos);

            if(c == '\r' || c == '\n')
            {
                pos++;

                if(pos <= len - 1)
                {
                    c = str.charAt(pos);

                    if((c == '\r' || c == '\n') && c != str.charAt(pos - 1))
                    {
                        pos++;
                    }
                }
                break;
            }
            if((c & 0xffff) > ' ')
            {
                break;
            }
        }

        return pos;
    }

    public static final String format(int curs, String[] format)
    {
        return formatTemplate(get(curs), format);
    }

    /**
     * Two-state scan: state 0 copies characters and moves to 1 on '%', and state 1 hands the next
     * character to appendArg and goes back. Example: "%0 items, 100%%" with {"5"} gives "5 items,
     * 100%"; a lone trailing '%' is dropped.
     */
    private static String formatTemplate(String template, String[] argValues)
    {
        final int length = template.length();
        final StringBuffer buffer = new StringBuffer(length);
        int state = 0;
        int new_state;
        int i = 0;
        int o = 0;

        while(i < length)
        {
            new_state = 0;

            switch(state)
            {
                case 0:
                {
                    if(TOKEN == template.charAt(i))
                    {
                        new_state = 1;
                    }
                    else
                    {
                        buffer.append(template.charAt(i));
                    }

                    // Each step consumes exactly one character, as appendArg also returns 1.
                    o = 1;
                    break;
                }
                case 1:
                {
                    o = appendArg(buffer, template, i, argValues);
                    new_state = 0;
                }
            }

            i += o;
            state = new_state;
        }

        return buffer.toString();
    }

    public static void setOffset(DataInputStream dis) throws IOException
    {
        baseId = dis.readUnsignedShort();
        reset();
    }

    /** Character for escaping format tokens in strings. */
    private static final char TOKEN = '%';

    private static final int appendArg(StringBuffer buffer, String template, int i, String[] argValues)
    {
        if(TOKEN == template.charAt(i))
        {
            buffer.append(TOKEN);
        }
        else
        {
            // Any other character is read as a digit; an index outside the arguments, such as one
            // from a character below '0', drops it together with the '%'.
            i = template.charAt(i) - '0';

            if(i >= 0 && i < argValues.length)
            {
                buffer.append(argValues[i]);
            }
        }

        return 1;
    }
}
