/*
 * Fixed-capacity circular FIFO of Objects backed by one array. enqueue writes at rear and dequeue
 * reads at front, both wrapping modulo the array length. One slot always stays empty so that full
 * and empty can be told apart.
 */
package com.mitano.btfinder.util;

public class ArrayQueue {

	int front;
	int rear;
	Object[] elements;
	int size;

	public ArrayQueue() {
		// 利用无参构造函数调用有参构造函数,将集合大小定为10
		this(10);
	}

	public ArrayQueue(int size) {
		elements = new Object[size];
		front = 0;
		rear = 0;
		this.size = size;
	}

	/**
	 * 当循环队列满时返回true，否则返回false
	 */
	public boolean isFull() {
		// With length 10, front 0 and rear 9 counts as full, so only 9 items fit.
		return (rear + 1) % elements.length == front;
	}

	// 当队列满的时候不再继续添加,添加成功返回true,失败返回false
	public boolean enqueue(Object obj) {
		// 当队列不满的时候
		if ((rear + 1) % elements.length != front) {
			elements[rear] = obj;
			rear = (rear + 1) % elements.length;
			return true;
		} else {
			return false;
		}
	}

	public Object dequeue() {
		Object obj = null;
		// 当头指针与尾指针不同意味队列中存有数据
		if (rear != front) {
			obj = elements[front];
			front = (front + 1) % elements.length;
		}
		// Returns null both when empty and when a null was queued.
		return obj;
	}

	public Object[] getObjectArray() {
		return elements;
	}
}
