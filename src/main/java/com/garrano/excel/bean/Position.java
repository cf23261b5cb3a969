/*
 * A grid coordinate that is either absolute x and y, or relative as a side plus an offset; setting
 * x, y or a side switches the type to match.
 */
package com.garrano.excel.bean;

public class Position{
	public static final int POSITION_TYPE_RELATIVE=1;
	public static final int POSITION_TYPE_ABSOLUTE=0;
	public static final int SIDE_TYPE_UP=1;
	public static final int SIDE_TYPE_DOWN=2;
	public static final int SIDE_TYPE_LEFT=3;
	public static final int SIDE_TYPE_RIGHT=4;
	int type;	
	int x=0;
	int y=0;
	int side;
	int offset;
	
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public int getSide() {
		return side;
	}
	/**
	 * Sets the type to relative; matching ignores case, and anything not up, down or left,
	 * including null, becomes right.
	 */
	public void setSide(String side) {
		setType(POSITION_TYPE_RELATIVE);
		if ("up".equalsIgnoreCase(side)){
			this.side=SIDE_TYPE_UP;			
		}else if ("down".equalsIgnoreCase(side)){
			this.side=SIDE_TYPE_DOWN;	
		}else if ("left".equalsIgnoreCase(side)){
			this.side=SIDE_TYPE_LEFT;
		}else {
			this.side=SIDE_TYPE_RIGHT;
		}
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getX() {
		return x;
	}
	/**
	 * Setting either coordinate marks the position absolute, undoing an earlier setSide.
	 */
	public void setX(int x) {
		setType(Position.POSITION_TYPE_ABSOLUTE);
		this.x = x;
	}
	public int getY() {
		return y;
	}
	public void setY(int y) {
		setType(Position.POSITION_TYPE_ABSOLUTE);
		this.y = y;
	}
}
