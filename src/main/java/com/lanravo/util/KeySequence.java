/*
 * Keeps the latest key codes in a fixed-size ring buffer and checks whether the most recent
 * presses end with a given sequence.
 */
package com.lanravo.util;

public class KeySequence {
	private Integer[] lastKeys;
	
	private int head;
	
	public KeySequence(int capacity) {
		lastKeys = new Integer[capacity];
		head = 0;
	}
	
	public void addKeyPress(int keyCode) {
		lastKeys[head] = keyCode;
		head = (head + 1) % lastKeys.length;
	}
	
	public boolean equals(Integer[] sequence) {
		if(sequence.length > lastKeys.length) return false;
		
		// head is the next write slot. With capacity 4, head 1 and a sequence of length 2, start
		// is 3, so slots 3 then 0 are checked.
		int start = lastKeys.length + head - sequence.length;
		
		for(int i = 0; i < sequence.length; i++) {
			if(!sequence[i].equals(lastKeys[(start + i) % lastKeys.length])) {
				return false;
			}
		}
		
		return true;
	}
}
