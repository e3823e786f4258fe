/*
 * Splits a character stream at every tab, so each tab-separated field becomes one term, empty
 * fields included; "a\t\tb" yields "a", "", "b". incrementToken pulls input through a 4096-char
 * buffer via readIntoIoBufferIfNecessary, keeping offsets absolute across refills. It emits each
 * term through addToken, which also records the end offset that end() reports.
 */
package cynezo.ir.index.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.CharacterUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Tokenizes on tab characters.
 */
public class TabTokenizer extends Tokenizer
{
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    /**
     * offset is the absolute input position of ioBuffer's first char, ioBufferIndex the next
     * unread index in it, and finalOffset the corrected end of the last emitted term.
     */
    private int offset = 0, ioBufferIndex = 0, finalOffset = 0;
    private final int maxTokenLen;

    public TabTokenizer()
    {
        super();
        maxTokenLen = 1048576;
    }

    protected boolean isTokenChar(int c)
    {
        return c != '\t';
    }

    private final CharacterUtils.CharacterBuffer ioBuffer = CharacterUtils.newCharacterBuffer(4096);
    private boolean finishedTokenizing = false;

    @Override
    public final boolean incrementToken() throws IOException
    {
        clearAttributes();

        int length = 0;
        int start = -1;

        char[] buffer = termAtt.buffer();

        while (true)
        {
            readIntoIoBufferIfNecessary();
            // The first empty read only flags completion, so the pending term is still emitted
            // below; the next call sees an empty read again and ends the stream.
            if (ioBuffer.getLength() == 0)
            {
                if (finishedTokenizing)
                {
                    return false;
                }
                else
                {
                    finishedTokenizing = true;
                }
            }

            // The pending term is emitted even when empty, so empty input or a trailing tab yields
            // one final empty term at the end offset.
            if (finishedTokenizing)
                return addToken(length > 0 ? start : offset, length);

            int codePoint = Character.codePointAt(ioBuffer.getBuffer(), ioBufferIndex, ioBuffer.getLength());
            int charCount = Character.charCount(codePoint);
            ioBufferIndex += charCount;

            if (isTokenChar(codePoint))
            {
                if (length == 0)
                {
                    assert start == -1;
                    // Absolute start of the term, e.g. offset 4096 with ioBufferIndex 1 after a
                    // one-char read gives 4096.
                    start = offset + ioBufferIndex - charCount;
                }
                else if (length >= buffer.length - 1)
                {
                    // Keeps room for two more chars, since a supplementary code point writes a
                    // surrogate pair.
                    buffer = termAtt.resizeBuffer(2 + length);
                }
                length += Character.toChars(codePoint, buffer, length);
                if (length > maxTokenLen)
                {
                    throw new RuntimeException("Token is longer than the maximum token length of " + maxTokenLen + ".");
                }
            }
            else
            {
                // Every tab ends a token, so consecutive tabs yield empty tokens
                if (length == 0)
                    start = offset + ioBufferIndex - charCount;
                return addToken(start, length);
            }
        }
    }

    @Override
    public final void end() throws IOException
    {
        super.end();
        offsetAtt.setOffset(finalOffset, finalOffset);
    }

    @Override
    public void reset() throws IOException
    {
        super.reset();
        ioBufferIndex = 0;
        offset = 0;
        finalOffset = 0;
        ioBuffer.reset();
        // Cleared so a reused tokenizer does not treat its new input as already exhausted.
        finishedTokenizing = false;
    }

    private void readIntoIoBufferIfNecessary() throws IOException
    {
        if (ioBufferIndex >= ioBuffer.getLength())
        {
            // Adds the consumed buffer's length before refilling so offsets stay absolute.
            offset += ioBuffer.getLength();
            CharacterUtils.fill(ioBuffer, input);
            ioBufferIndex = 0;
        }
    }

    private boolean addToken(int start, int length)
    {
        termAtt.setLength(length);
        assert start != -1;
        finalOffset = correctOffset(start + length);
        offsetAtt.setOffset(correctOffset(start), finalOffset);
        return true;
    }
}
