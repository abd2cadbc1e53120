/*
 * Metadata decoder that reads a section from a byte buffer and extracts text records into a
 * Metadata list of AppInfoTable entries. decode checks the first byte and that the 12-bit section
 * length fits the buffer. parseNameRecords then walks a fixed header, a variable skipped block,
 * and records made of nested length-prefixed entries. Each length is checked against its enclosing
 * end position, and a failed check stops that level of parsing instead of throwing. A record is
 * kept only when it yields both a text string and a language string, which are stored
 * concatenated.
 */
package app.font;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.ParsableBitArray;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;
import androidx.media3.extractor.metadata.dvbsi.AppInfoTable;

public final class NameTableParser extends SimpleMetadataDecoder {
    /**
     * Parses name records from a bit array of a name table.
     *
     * @param data The bit array for the entire name table.
     * @return A {@link Metadata} that contains the parsed records, or null if no records found.
     */
    private static Metadata parseNameRecords(ParsableBitArray data) {
        // 1、表头解析
        data.skipBits(12);
        // Section length
        int sectionLength = data.readBits(12);
        // End of the records, without the last 4 bytes of the section.
        int sectionEnd = data.getBytePosition() + sectionLength - 4;
        // After the 24 header bits the position is byte 3, so a length of 40 gives sectionEnd 3 +
        // 40 - 4 = 39. The 7 bytes cover the 44 skipped bits plus the 12-bit length read next.
        if (data.getBytePosition() + 7 > sectionEnd) {
            return null;
        }
        data.skipBits(44);
        // 数字格式字符字节长度
        int lengthOfNumberedFormat = data.readBits(12);
        // The +2 covers the 16 bits skipped right after this block.
        if (data.getBytePosition() + lengthOfNumberedFormat + 2 > sectionEnd) {
            return null;
        }
        data.skipBytes(lengthOfNumberedFormat);
        data.skipBits(16);

        // 2、记录区解析
        ArrayList<AppInfoTable> nameRecords = new ArrayList<>();
        while (data.getBytePosition() < sectionEnd) {
            // Each record header is 9 bytes: 48 skipped bits, an 8-bit nameID, 4 skipped bits and
            // a 12-bit string length.
            if (data.getBytePosition() + 9 > sectionEnd) {
                break;
            }
            data.skipBits(48);
            int nameID = data.readBits(8);
            data.skipBits(4);
            // 当前记录字符文本字节长度
            int stringLength = data.readBits(12);
            // 当前记录结束位置
            int stringPosition = data.getBytePosition() + stringLength;
            // A record whose declared length runs past the section end stops the whole loop, so it
            // and any later records are discarded.
            if (stringPosition > sectionEnd) {
                break;
            }
            String string = null;
            String language = null;
            while (data.getBytePosition() < stringPosition) {
                // Each entry starts with a 1-byte id and a 1-byte length, hence the 2-byte check.
                if (data.getBytePosition() + 2 > stringPosition) {
                    break;
                }
                int languageId = data.readBits(8);
                // 当前文本字节长度
                int textLength = data.readBits(8);
                int textEnd = data.getBytePosition() + textLength;
                if (textEnd > stringPosition) {
                    break;
                }

                // Needs 3 bytes for the 16-bit encoding value and the byte skipped after it.
                if (languageId == 2 && data.getBytePosition() + 3 <= textEnd) {
                    int textEncoding = data.readBits(16);
                    data.skipBits(8);
                    if (textEncoding == 3) {
                        textLoop:
                        while (data.getBytePosition() < textEnd) {
                            // 当前字面量子字符串
                            int subLength = data.readBits(8);
                            // The +1 reserves the count byte that is read after the sub-string.
                            if (data.getBytePosition() + subLength + 1 > textEnd) {
                                break;
                            }
                            // Overwritten on each pass, so the last sub-string that fits is the
                            // one kept.
                            string = data.readBytesAsString(subLength, StandardCharsets.US_ASCII);
                            // 子字符串数量
                            int count = data.readBits(8);
                            // 逐个跳过子字符串
                            for (int i = 0; i < count; i++) {
                                if (data.getBytePosition() >= textEnd) {
                                    // The labelled breaks leave the sub-string loop entirely when
                                    // a skipped entry would run past textEnd.
                                    break textLoop;
                                }
                                int skipLength = data.readBits(8);
                                if (data.getBytePosition() + skipLength > textEnd) {
                                    break textLoop;
                                }
                                data.skipBytes(skipLength);
                            }
                        }
                    }
                }
                else if (languageId == 21) {
                    // As with string, a later entry with this id replaces an earlier one within
                    // the same record.
                    language = data.readBytesAsString(textLength, StandardCharsets.US_ASCII);
                }
                // 跳到当前文本末尾
                data.setPosition(textEnd * 8);
            }
            // 设置当前位置，到下一条文本记录
            data.setPosition(stringPosition * 8);

            // string and language are reset for each record, so both must come from the same
            // record; for example "ab" and "cd" are stored as "abcd".
            if (string != null && language != null) {
                nameRecords.add(new AppInfoTable(nameID, string + language));
            }
        }

        // 3、将解析结果对象返回
        return nameRecords.isEmpty() ? null : new Metadata(nameRecords);
    }

    @Override
    protected Metadata decode(final MetadataInputBuffer reader, ByteBuffer input) {
        // Only buffers whose first byte is 116 are parsed
        if (input.get() == 116) {
            // At least 3 bytes are needed for the 12 skipped bits and the 12-bit length.
            if (input.limit() < 3) {
                return null;
            }
            // A new bit array starts at bit 0 of the backing array, regardless of the position
            // advanced by input.get().
            ParsableBitArray header = new ParsableBitArray(input.array(), input.limit());
            header.skipBits(12);
            int sectionLength = header.readBits(12);
            // Rejects a section length that would run past the buffer limit; header is used only
            // for this check.
            if (header.getBytePosition() + sectionLength > input.limit()) {
                return null;
            }
            // Another new array, so parseNameRecords re-reads the header from the start.
            ParsableBitArray data = new ParsableBitArray(input.array(), input.limit());
            return parseNameRecords(data);
        }
        return null;
    }
}
