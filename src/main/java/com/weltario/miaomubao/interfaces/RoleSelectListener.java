package com.weltario.miaomubao.interfaces;

/**
 * The home page asks its host to switch to the tab of a role (0 buy, 1 sell, 2 broker).
 */
public interface RoleSelectListener {

    void onRoleSelected(int tab);
}
