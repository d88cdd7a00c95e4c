/*
 * Builds an .xls workbook in memory around a cursor made of the current sheet, row and column, all
 * 1-based. createSheet must be called before any write, because cells are fetched from the current
 * sheet; writeCell fills the cursor cell and moves one column right, and nothing reaches disk
 * until close.
 */
package cn.js.icode.common.file;

import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Excel（.xls）文件写入：按单元格写入，行、列从1开始计数。
 */
public class ExcelWriter {
	private String file = null;
	private HSSFWorkbook workbook = new HSSFWorkbook();
	private Sheet sheet = null;
	private CellStyle dateStyle = null;
	/**
	 * Row and column are 1-based; getCell subtracts one when addressing POI's 0-based rows and
	 * cells.
	 */
	private int row = 1;
	private int column = 1;

	public ExcelWriter(String file) {
		this.file = file;
		// A single date style is built once here and reused for every date cell instead of
		// creating one per cell.
		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
	}

	/**
	 * 创建工作表，并作为当前工作表
	 * @param name 名称
	 * @param index 位置（从0开始）
	 */
	public void createSheet(String name, int index) {
		sheet = workbook.createSheet(name);
		// setSheetOrder moves the new sheet to the zero-based index; sheet names must be unique
		// within the workbook, and the cursor resets to cell (1, 1).
		workbook.setSheetOrder(name, index);
		row = 1;
		column = 1;
	}

	public void toRow(int row) {
		this.row = row;
	}

	public void toColumn(int column) {
		this.column = column;
	}

	public void nextRow() {
		row++;
	}

	/**
	 * 返回当前单元格的位置：Dimension(列, 行)
	 */
	public Dimension getOffset() {
		return new Dimension(column, row);
	}

	/**
	 * 在当前单元格写入值（数值、日期按其类型），并右移一列
	 * @param value 值
	 */
	public void writeCell(Object value) {
		Cell cell = getCell(row, column);
		if(value instanceof Number)
			cell.setCellValue(((Number)value).doubleValue());
		else if(value instanceof Date) {
			cell.setCellValue((Date)value);
			cell.setCellStyle(dateStyle);
		}
		else if(value instanceof Boolean)
			cell.setCellValue((Boolean)value);
		else if(value != null)
			cell.setCellValue(value.toString());
		
		column++;
	}

	/**
	 * 将从 from 起到 to 之前一列的单元格设置为粗体的标题
	 * @param from 起始单元格
	 * @param to 结束位置
	 */
	public void setHeader(Dimension from, Dimension to) {
		// A new bold style is created on each call.
		CellStyle style = workbook.createCellStyle();
		Font font = workbook.createFont();
		font.setBold(true);
		style.setFont(font);
		
		// Rows run inclusive from from.height to to.height, columns from from.width up to but
		// excluding to.width; for example from (1,1) to getOffset() after writing three header
		// cells in row 1, which is (4,1), styles columns 1 to 3 of row 1.
		for(int r = from.height; r <= to.height; r++) {
			for(int c = from.width; c < to.width; c++)
				getCell(r, c).setCellStyle(style);
		}
	}

	/**
	 * 写入文件并关闭
	 */
	public void close() throws IOException {
		// The file is opened only here; the workbook is closed even if writing fails.
		OutputStream os = new FileOutputStream(file);
		try {
			workbook.write(os);
		}
		finally {
			os.close();
			workbook.close();
		}
	}

	private Cell getCell(int r, int c) {
		// Missing rows and cells are created on demand, so cells can be written at any address in
		// any order.
		Row rw = sheet.getRow(r - 1);
		if(rw == null)
			rw = sheet.createRow(r - 1);
		
		Cell cell = rw.getCell(c - 1);
		if(cell == null)
			cell = rw.createCell(c - 1);
		
		return cell;
	}
}
