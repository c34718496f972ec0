package com.example.treeaddwritedemo.util;

/**
 * A category of a tree's posts, offered in the category spinner. The code names only the type so
 * far; no value of it is read.
 */
public class Category {
}
