package kd.hr.hrcs.formplugin.web.perm.init.excel;

import java.awt.Color;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public abstract class AbstractWriter extends ExcelWriter {
    /**
     * The single M and d mean the month and day have no leading zero.
     */
    private static final String DATE_FORMAT = "yyyy/M/d";
    /**
     * The maximum number of characters written into a cell by the String-valued methods. Longer
     * text is cut to this length.
     */
    private static final int THRESHOLD = 1000;

    /***
     *
     * @return 抽象原始font
     */
    public abstract Font getOriginalFont();


    /***
     * 格式化日期，yyyy/M/d格式
     *
     * @param date date
     * @return string
     */
    protected String formatDate(final Date date) {
        // A null date gives an empty string, so callers can write the result straight into a cell.
        if (Objects.isNull(date)) {
            return "";
        }
        // The month and day are not zero-padded. For example, 5 March 2024 gives "2024/3/5".
        return HRDateTimeUtils.format(date, DATE_FORMAT);
    }

    /***
     *
     * @return 功能类型名称数组
     */
    public String[] getFunctionTypeNames() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject item = serviceHelper.queryOriginalOne("number", 618L);
        // With no matching record, an empty array is returned and no second query is made.
        if (null == item) {
            return new String[0];
        }
        // The "number" field of the looked-up record is read as a comma-separated list of ids.
        // Each entry must parse as a long, or parseLong throws NumberFormatException.
        Set<Long> ids = Arrays.stream(item.getString("number").split(","))
                .map(Long::parseLong).collect(Collectors.toSet());
        // The names come back ordered by "number" ascending, not in the order the ids appear in
        // the list. Duplicate ids collapse into one because they are collected into a Set.
        return Arrays.stream(serviceHelper.queryOriginalArray("name",
                        new QFilter[]{new QFilter("id", "in", ids)}, "number asc"))
                .map(it -> it.getString("name")).toArray(String[]::new);
    }

    /***
     * 设置粉色背景色
     *
     * @param sheet              sheet
     * @param rowIndex           rowIndex
     * @param colIndex           colIndex
     * @param originalCellStyle originalCellStyle
     */
    protected void setPinkBackground(SXSSFSheet sheet, int rowIndex, int colIndex,
                                     CellStyle originalCellStyle) {
        // The row is fetched through getRow, which is inherited from ExcelWriter.
        SXSSFCell cell = getRow(sheet, rowIndex).getCell(colIndex);
        // A missing cell is created with the caller's original style first, so the cloned pink
        // style keeps that font, border and alignment.
        if (null == cell) {
            cell = getRow(sheet, rowIndex).createCell(colIndex);
            cell.setCellStyle(originalCellStyle);
        }
        // The new style is cloned from the cell's current style rather than edited in place, so
        // only this cell turns pink. Other cells that share the original style object keep their
        // fill.
        XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
        // Each call adds one more style to the workbook through wb, which is inherited from
        // ExcelWriter.
        XSSFCellStyle newCellStyle = (XSSFCellStyle) wb.createCellStyle();
        newCellStyle.cloneStyleFrom(cellStyle);
        // Pink fill as RGB 254, 239, 242. The fill only shows because the pattern is set to
        // SOLID_FOREGROUND on the next line.
        newCellStyle.setFillForegroundColor(new XSSFColor(new Color(254, 239, 242), null));
        newCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cell.setCellStyle(newCellStyle);
    }

    /***
     * 添加带灰色边线的合并单元格，无任何格式无任何值
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @return cell
     */
    protected Cell addMergedRegionWithGrayBorder(Sheet sheet, int firstRow, int lastRow,
                                                 int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        RegionUtil.setBorderTop(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cellRange, sheet);
        // The border colour is the indexed 25% grey. All four sides use the same colour, so the
        // region reads as one box.
        RegionUtil.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex(), cellRange, sheet);
        RegionUtil.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex(), cellRange, sheet);
        RegionUtil.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex(), cellRange,
                sheet);
        RegionUtil.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex(), cellRange, sheet);
        // The borders are drawn on the region's cells before the merge is registered. The result
        // is only read back from the top-left cell, which carries the merged value.
        sheet.addMergedRegion(cellRange);
        return sheet.getRow(firstRow).getCell(firstCol);
    }


    /***
     * 添加合并单元格，垂直居中，左对齐，Font与当前一致
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @return cell
     */
    protected Cell addMergedRegion(Sheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(cellRange);
        // CellUtil creates the row and the top-left cell when they are missing. This lets the next
        // line read them back without a null check.
        CellUtil.getCell(CellUtil.getRow(firstRow, sheet), firstCol);
        final Cell cell = sheet.getRow(firstRow).getCell(firstCol);
        // The font and alignment are set on the style the cell already holds, not on a copy. Every
        // other cell sharing that style object changes too.
        cell.getCellStyle().setFont(getOriginalFont());
        cell.getCellStyle().setVerticalAlignment(VerticalAlignment.CENTER);
        cell.getCellStyle().setAlignment(HorizontalAlignment.LEFT);
        return cell;
    }

    /***
     * 添加带白色边线的合并单元格，无任何格式无任何值
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @return cell
     */
    protected Cell addMergeRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow,
                                                 int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        RegionUtil.setBorderTop(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cellRange, sheet);
        // White borders on all four sides make the region's edges blend into the sheet background.
        RegionUtil.setTopBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setRightBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setBottomBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        RegionUtil.setLeftBorderColor(IndexedColors.WHITE.getIndex(), cellRange, sheet);
        sheet.addMergedRegion(cellRange);
        return sheet.getRow(firstRow).getCell(firstCol);
    }

    /***
     * 添加带黑色边线的合并单元格，无任何格式无任何值
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @return cell
     */
    protected Cell addMergeRegionWithBlackBorder(Sheet sheet, int firstRow, int lastRow,
                                                 int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        RegionUtil.setBorderTop(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderRight(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderBottom(BorderStyle.THIN, cellRange, sheet);
        RegionUtil.setBorderLeft(BorderStyle.THIN, cellRange, sheet);
        // Only the border style is set and no colour is given, so the lines use whatever colour
        // the cells' styles already hold.
        sheet.addMergedRegion(cellRange);
        return sheet.getRow(firstRow).getCell(firstCol);
    }


    /***
     * 添加合并单元格，可指定样式和值
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @param cellStyle 指定的样式
     * @param cellValue 值
     * @return cell
     */
    protected Cell addMergedRegion(Sheet sheet, int firstRow, int lastRow, int firstCol,
                                   int lastCol, CellStyle cellStyle, String cellValue) {
        // The region is merged and formatted first. The value and style are then written to its
        // top-left cell.
        Cell cell = addMergedRegion(sheet, firstRow, lastRow, firstCol, lastCol);
        // A null style leaves the style set up by addMergedRegion in place. A non-null style
        // replaces it entirely, so the centred left alignment and original font are lost unless
        // the given style carries them.
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            // Text longer than THRESHOLD (1000) characters is cut to its first 1000 characters.
            // For example, a 1500-character string keeps characters 0 to 999 and the rest is
            // dropped. The same cut is used by every String-valued writer here, but not by the
            // RichTextString overload.
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /***
     * 添加带白色边框的合并单元格
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @param cellStyle   cellStyle
     * @param cellValue   cellValue
     * @return cell
     */
    protected Cell addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow,
                                                  int firstCol, int lastCol, CellStyle cellStyle,
                                                  String cellValue) {
        Cell cell = addMergeRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol, lastCol);
        // The given style is applied to every cell in the region, not only the top-left one. This
        // replaces the white border styles on each cell, so they show only if the given style
        // carries them. The style is applied as given, even when it is null. CellUtil creates the
        // inside cells that the border setup, which touches only the edges, left missing.
        for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
            for (int colIndex = firstCol; colIndex <= lastCol; colIndex++) {
                CellUtil.getCell(CellUtil.getRow(rowIndex, sheet), colIndex).setCellStyle(cellStyle);
            }
        }
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /***
     * 添加带黑色边框的合并单元格
     *
     * @param sheet    sheet
     * @param firstRow firstRow
     * @param firstCol firstCol
     * @param lastRow  lastRow
     * @param lastCol  lastCol
     * @param cellStyle  cellStyle
     * @param cellValue  cellValue
     * @return cell
     */
    protected Cell addMergedRegionWithBlackBorder(Sheet sheet, int firstRow, int lastRow,
                                                  int firstCol, int lastCol, CellStyle cellStyle,
                                                  String cellValue) {
        Cell cell = addMergeRegionWithBlackBorder(sheet, firstRow, lastRow, firstCol, lastCol);
        // A null style keeps the black-bordered region's existing cell style.
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /***
     * 添加合并单元格，添加批注
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @param cellStyle   cellStyle
     * @param cellValue   cellValue
     * @param tips        批注文字
     * @return cell
     */
    protected Cell addMergedRegion(Sheet sheet, int firstRow, int lastRow, int firstCol,
                                   int lastCol, CellStyle cellStyle, String cellValue,
                                   String tips) {
        Cell cell = addMergedRegion(sheet, firstRow, lastRow, firstCol, lastCol, cellStyle,
                cellValue);
        // The comment box is anchored from the region's top-left cell and spans 4 columns and 6
        // rows. For example, a region at row 2, column 1 gives a box from (1, 2) to (5, 8). The
        // 10-unit offsets nudge the box inside its first cell.
        Drawing drawing = sheet.createDrawingPatriarch();
        // The comment is attached to the top-left cell, because that is the cell Excel shows for a
        // merged region.
        Comment comment = drawing.createCellComment(
                new XSSFClientAnchor(10, 10, 0, 0, firstCol, firstRow, firstCol + 4,
                        firstRow + 6));
        XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
        // The comment text uses the subclass's original font, so it matches the sheet's body text.
        xssRichTextString.applyFont(getOriginalFont());
        // Setting the string on the comment before attaching it means the cell shows the finished
        // text.
        comment.setString(xssRichTextString);
        cell.setCellComment(comment);
        return cell;
    }


    /***
     * 添加带白色边框的合并单元格，添加批注
     *
     * @param sheet       sheet
     * @param firstRow    firstRow
     * @param firstCol    firstCol
     * @param lastRow     lastRow
     * @param lastCol     lastCol
     * @param cellStyle   cellStyle
     * @param cellValue   cellValue
     * @param tips        批注文字
     * @return cell
     */
    protected Cell addMergedRegionWithWhiteBorder(Sheet sheet, int firstRow, int lastRow,
                                                  int firstCol, int lastCol, CellStyle cellStyle,
                                                  String cellValue, String tips) {
        Cell cell = addMergedRegionWithWhiteBorder(sheet, firstRow, lastRow, firstCol,
                lastCol, cellStyle, cellValue);
        Drawing drawing = sheet.createDrawingPatriarch();
        // Unlike the other comment writers, this anchor has no 10-unit offset, so the box starts
        // flush with the cell corner.
        Comment comment = drawing.createCellComment(
                new XSSFClientAnchor(0, 0, 0, 0, firstCol, firstRow, firstCol + 4,
                        firstRow + 6));
        XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
        xssRichTextString.applyFont(getOriginalFont());
        comment.setString(xssRichTextString);
        cell.setCellComment(comment);
        return cell;
    }

    /***
     * 添加带黑色边框的合并单元格，添加批注
     *
     * @param sheet    sheet
     * @param firstRow firstRow
     * @param firstCol firstCol
     * @param lastRow  lastRow
     * @param lastCol  lastCol
     * @param cellStyle  cellStyle
     * @param cellValue  cellValue
     * @param tips       批注文字
     * @return cell
     */
    protected Cell addMergedRegionWithBlackBorder(Sheet sheet, int firstRow, int lastRow,
                                                  int firstCol, int lastCol, CellStyle cellStyle,
                                                  String cellValue, String tips) {
        Cell cell = addMergedRegionWithBlackBorder(sheet, firstRow, lastRow, firstCol, lastCol,
                cellStyle, cellValue);
        Drawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(
                new XSSFClientAnchor(10, 10, 0, 0, firstCol, firstRow, firstCol + 4,
                        firstRow + 6));
        XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
        xssRichTextString.applyFont(getOriginalFont());
        comment.setString(xssRichTextString);
        cell.setCellComment(comment);
        return cell;
    }

    /***
     * 添加单元格，垂直居中，左对齐，Font与当前一致
     *
     * @param sheet    sheet
     * @param rowIndex rowIndex
     * @param colIndex colIndex
     * @return cell
     */
    protected Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex) {
        Row row = sheet.getRow(rowIndex);
        if (null == row) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (null == cell) {
            cell = row.createCell(colIndex);
        }
        // The cell's current style is changed in place, so every cell that shares this style
        // object picks up the font and alignment. A new cell starts with the workbook's default
        // style.
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setFont(getOriginalFont());
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.LEFT);
        return cell;
    }

    /***
     * 添加单元格，边框颜色为白色
     *
     * @param sheet    sheet
     * @param rowIndex rowIndex
     * @param colIndex colIndex
     * @return cell
     */
    protected Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        // Only border colours are set here. A border shows only where the style already has a
        // border style, so white or grey colours alone draw no visible line.
        cell.getCellStyle().setTopBorderColor(IndexedColors.WHITE.getIndex());
        cell.getCellStyle().setRightBorderColor(IndexedColors.WHITE.getIndex());
        cell.getCellStyle().setBottomBorderColor(IndexedColors.WHITE.getIndex());
        cell.getCellStyle().setLeftBorderColor(IndexedColors.WHITE.getIndex());
        return cell;
    }

    /***
     * 添加单元格，边框颜色为深灰色
     *
     * @param sheet    sheet
     * @param rowIndex rowIndex
     * @param colIndex colIndex
     * @return cell
     */
    protected Cell addCellRegionWithBlackBorder(Sheet sheet, int rowIndex, int colIndex) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        // Despite the method name, the border colour set here is 50% grey, not black.
        cell.getCellStyle().setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cell.getCellStyle().setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cell.getCellStyle().setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cell.getCellStyle().setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        return cell;
    }

    /***
     * 添加单元格，可指定样式和值
     *
     * @param sheet       sheet
     * @param rowIndex    rowIndex
     * @param colIndex    colIndex
     * @param cellStyle 指定的样式
     * @param cellValue 值
     * @return cell
     */
    protected Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle,
                                 String cellValue) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        // A non-null style replaces the style that addCellRegion adjusted.
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /***
     * 添加单元格，可指定样式和富文本值
     *
     * @param sheet       sheet
     * @param rowIndex    rowIndex
     * @param colIndex    colIndex
     * @param cellStyle 指定的样式
     * @param cellValue 值
     * @return cell
     */
    protected Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle,
                                 RichTextString cellValue) {
        // The cell is created or fetched with the centred left alignment before any given style
        // replaces it.
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        // A rich text value is written as given, with no length cut, so its formatting runs are
        // kept intact.
        Optional.ofNullable(cellValue).ifPresent(cell::setCellValue);
        return cell;
    }

    /***
     * 添加单元格，添加批注
     *
     * @param sheet       sheet
     * @param rowIndex    rowIndex
     * @param colIndex    colIndex
     * @param cellStyle   cellStyle
     * @param cellValue   cellValue
     * @param tips        批注文字
     * @return cell
     */
    protected Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex, CellStyle cellStyle,
                                 String cellValue, String tips) {
        Cell cell = addCellRegion(sheet, rowIndex, colIndex);
        // A null or empty tips string adds no comment, so no drawing is created for plain cells.
        if (HRStringUtils.isNotEmpty(tips)) {
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Comment comment = drawing.createCellComment(
                    new XSSFClientAnchor(10, 10, 0, 0, colIndex, rowIndex,
                            colIndex + 4, rowIndex + 6));
            XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
            xssRichTextString.applyFont(getOriginalFont());
            comment.setString(xssRichTextString);
            cell.setCellComment(comment);
        }
        // The style is applied after the comment, and the comment is kept when the style is
        // replaced.
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }


    /***
     * 添加带白色边框的单元格
     *
     * @param sheet       sheet
     * @param rowIndex    rowIndex
     * @param colIndex    colIndex
     * @param cellStyle   cellStyle
     * @param cellValue   cellValue
     * @return cell
     */
    protected Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex,
                                                CellStyle cellStyle, String cellValue) {
        Cell cell = addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex);
        // A null style keeps the white border colours set above. A non-null style replaces them.
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /***
     * 添加带白色边框的单元格，添加批注
     *
     * @param sheet       sheet
     * @param rowIndex    rowIndex
     * @param colIndex    colIndex
     * @param cellStyle   cellStyle
     * @param cellValue   cellValue
     * @param tips        批注文字
     * @return cell
     */
    protected Cell addCellRegionWithWhiteBorder(Sheet sheet, int rowIndex, int colIndex,
                                                CellStyle cellStyle, String cellValue,
                                                String tips) {
        // Style and value are applied first by the five-argument overload. Only the comment is
        // added afterwards.
        Cell cell = addCellRegionWithWhiteBorder(sheet, rowIndex, colIndex, cellStyle, cellValue);
        if (HRStringUtils.isNotEmpty(tips)) {
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Comment comment = drawing.createCellComment(
                    new XSSFClientAnchor(10, 10, 0, 0, colIndex, rowIndex,
                            colIndex + 4, rowIndex + 6));
            XSSFRichTextString xssRichTextString = new XSSFRichTextString(tips);
            xssRichTextString.applyFont(getOriginalFont());
            comment.setString(xssRichTextString);
            cell.setCellComment(comment);
        }
        // The value was already written by the call above, so writing it again here gives the same
        // truncated result.
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }

    /***
     * 添加带黑色边框的单元格
     *
     * @param sheet       sheet
     * @param rowIndex    rowIndex
     * @param colIndex    colIndex
     * @param cellStyle   cellStyle
     * @param cellValue   cellValue
     * @return cell
     */
    protected Cell addCellRegionWithBlackBorder(Sheet sheet, int rowIndex, int colIndex,
                                                CellStyle cellStyle, String cellValue) {
        // A null style keeps the grey border colours set by the three-argument overload. A
        // non-null style replaces them.
        Cell cell = addCellRegionWithBlackBorder(sheet, rowIndex, colIndex);
        Optional.ofNullable(cellStyle).ifPresent(cell::setCellStyle);
        Optional.ofNullable(cellValue).ifPresent(cv -> {
            if(cv.length() > THRESHOLD){
                cv = cv.substring(0, THRESHOLD);
            }
            cell.setCellValue(cv);
        });
        return cell;
    }
}
