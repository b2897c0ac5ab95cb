package de.siegmar.fastcsv.reader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The CsvReader reads from a delimiter-separated file and returns either the whole contents as a
 * {@link #read(File, Charset)}) or line by line using
 * {@link #parse(File, Charset)}.
 */
public final class CsvReader {
  private char fieldSeparator = ',';
  private char textDelimiter = '"';
  private boolean containsHeader;
  private boolean skipEmptyRows = true;
  private boolean errorOnDifferentFieldCount;

  /**
   * Set the field separator.
   *
   * @param fieldSeparator the field separator
   */
  public void setFieldSeparator(final char fieldSeparator) {
    this.fieldSeparator = fieldSeparator;
  }

  /**
   * Define the text delimiter.
   *
   * @param textDelimiter the text delimiter
   */
  public void setTextDelimiter(final char textDelimiter) {
    this.textDelimiter = textDelimiter;
  }

  /**
   * Set if the CSV has a header.
   *
   * @param containsHeader true, if the CSV has a header
   */
  public void setContainsHeader(final boolean containsHeader) {
    this.containsHeader = containsHeader;
  }

  /**
   * Set if empty rows should be skipped.
   *
   * @param skipEmptyRows {@code true} if empty rows should be skipped
   */
  public void setSkipEmptyRows(final boolean skipEmptyRows) {
    this.skipEmptyRows = skipEmptyRows;
  }

  /**
   * Define the behaviour when a line with different field count is found.
   *
   * @param errorOnDifferentFieldCount if set to false, no error is generated when a row with
   *                                   different field count is found (default is false)
   */
  public void setErrorOnDifferentFieldCount(final boolean errorOnDifferentFieldCount) {
    this.errorOnDifferentFieldCount = errorOnDifferentFieldCount;
  }

  /**
   * Reads a whole CSV file and returns a CsvContainer (or null when the file was empty).
   *
   * @param file must contain character-delimited data (not null)
   * @return container containing zero, one or multiple rows and a header (null when file was empty)
   * @throws IOException if an I/O error occurs
   */
  public CsvContainer read(final File file, final Charset charset) throws IOException {
    Objects.requireNonNull(file, "file must not be null");
    Objects.requireNonNull(charset, "charset must not be null");
    return read(file.toPath(), charset);
  }

  /**
   * Reads a whole CSV file and returns a CsvContainer (or null when the file was empty).
   *
   * @param path    must exist and must contain character-delimited data (not null)
   * @param charset charset of the file (not null)
   * @return container containing zero, one or multiple rows and a header (null when file was empty)
   * @throws IOException if an I/O error occurs
   */
  public CsvContainer read(final Path path, final Charset charset) throws IOException {
    Objects.requireNonNull(path, "path must not be null");
    Objects.requireNonNull(charset, "charset must not be null");
    // The reader opened here is closed when read returns or throws.
    try (Reader reader = newPathReader(path, charset)) {
      return read(reader);
    }
  }

  /**
   * Files.newInputStream throws if the path cannot be opened, so no reader exists to close in that
   * case.
   */
  private static Reader newPathReader(final Path path, final Charset charset) throws IOException {
    return new InputStreamReader(Files.newInputStream(path, StandardOpenOption.READ), charset);
  }

  /**
   * Reads a whole CSV file and returns a CsvContainer (or null when the reader was empty).
   *
   * @param reader must contain character-delimited data (not null)
   * @return container containing zero, one or multiple rows and a header (null when reader was
   *     empty)
   * @throws IOException if an I/O error occurs
   */
  public CsvContainer read(final Reader reader) throws IOException {
    // The caller's reader is left open; only the path overloads close what they open.
    Objects.requireNonNull(reader, "reader must not be null");
    final CsvParser csvParser = parse(reader);

    // Fetch the rows as long as there are some
    final List<CsvRow> rows = new ArrayList<>();
    CsvRow currentRow;
    while ((currentRow = csvParser.nextRow()) != null) {
      rows.add(currentRow);
    }

    // A source with no rows yields null rather than an empty container, so callers must check for
    // null.
    if (rows.isEmpty()) {
      return null;
    }

    // The header is requested only after the parser has been drained. It is null whenever
    // containsHeader is false.
    final List<String> header = containsHeader ? csvParser.getHeader() : null;
    return new CsvContainer(header, rows);
  }

  /**
   * Returns a CSV parser for this file.
   *
   * @param path    must exist and must contain character-delimited data (not null)
   * @param charset charset of the file (not null)
   * @return a csv parser
   * @throws IOException if an I/O error occurs
   */
  public CsvParser parse(final Path path, final Charset charset) throws IOException {
    Objects.requireNonNull(path, "path must not be null");
    Objects.requireNonNull(charset, "charset must not be null");
    // The reader opened here stays with the returned parser, and the caller is responsible for
    // closing it.
    return parse(newPathReader(path, charset));
  }

  /**
   * Returns a CSV parser for this file.
   *
   * @param file must exist and must contain character-delimited data (not null)
   * @return a csv parser
   * @throws IOException if an I/O error occurs
   */
  public CsvParser parse(final File file, final Charset charset) throws IOException {
    Objects.requireNonNull(file, "file must not be null");
    Objects.requireNonNull(charset, "charset must not be null");
    return parse(file.toPath(), charset);
  }

  /**
   * Returns a CSV parser for this reader.
   *
   * @param reader must be character-delimited data (not null)
   * @return a csv parser
   */
  public CsvParser parse(final Reader reader) throws IOException {
    Objects.requireNonNull(reader, "reader must not be null");

    // The settings are copied into the parser at this point, so setter calls made afterwards do
    // not affect a parser already returned.
    return new CsvParser(reader, fieldSeparator, textDelimiter, containsHeader, skipEmptyRows,
        errorOnDifferentFieldCount);
  }
}
