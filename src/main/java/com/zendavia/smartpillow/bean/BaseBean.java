/*
 * Serializable parent that the beans here extend to gain Java serialization.
 */
package com.zendavia.smartpillow.bean;

import java.io.Serializable;

/**
 * 所有实体类的基类
 */
public class BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

}
