/*
 * A single callback carrying the index of the picked page.
 */
package com.weltario.miaomubao.interfaces;

/**
 * Told which workbench page (0 buyer, 1 seller, 2 broker) the user picked on the home tab.
 */
public interface RoleSelectListener {
    void onRoleSelected(int role);
}
