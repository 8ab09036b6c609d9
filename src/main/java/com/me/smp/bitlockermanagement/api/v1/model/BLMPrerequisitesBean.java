/*
 * Forms a tree of prerequisite categories: each node holds a name, a count, filter and view names,
 * and an optional list of child nodes of the same type.
 */
package com.me.smp.bitlockermanagement.api.v1.model;

import java.util.ArrayList;

/**
 * One prerequisite failure category with its computer count and optional sub categories.
 */
public class BLMPrerequisitesBean {

    private String name;
    /**
     * Boxed, so a count left unset is null rather than 0.
     */
    private Long count;
    private String filterName;
    private String filterValue;
    private String viewName;
    /**
     * Null when the category has no children; the type nests itself with no depth limit here, and
     * nothing sums child counts into the parent count.
     */
    private ArrayList<BLMPrerequisitesBean> subCategories;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public ArrayList<BLMPrerequisitesBean> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(ArrayList<BLMPrerequisitesBean> subCategories) {
        this.subCategories = subCategories;
    }
}
