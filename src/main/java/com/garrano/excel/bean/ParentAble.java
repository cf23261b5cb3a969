/*
 * A marked container exposing a child lookup and a start position.
 */
package com.garrano.excel.bean;

public interface ParentAble extends MarkAble{
	public ChildAble getOneChild(String id);
	public Position getStartPosition();	
}
