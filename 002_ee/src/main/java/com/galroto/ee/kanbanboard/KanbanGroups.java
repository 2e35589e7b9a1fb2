/*
 * Declares a class with no fields or methods.
 */
package com.galroto.ee.kanbanboard;

public class KanbanGroups {

}
