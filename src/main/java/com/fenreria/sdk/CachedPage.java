/*
 * Holds one cached page's config: the html resource plus a list of sub-resources, each keyed by
 * url, which OfflineConfigStore stores as json. Lookups scan the list in order and match urls with
 * equals, so a null url never matches. putResource and updateResource add an entry when none
 * matches. merge folds an older config into this one, and this one's entries win on a url clash.
 */
package com.fenreria.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存页面的配置：页面html及其子资源，由OfflineConfigStore以json保存
 */
public class CachedPage {
    private String key;
    private CachedResource htmlResource;
    /**
     * Starts empty, yet getResource and addResource still accept a null list, so code that sets it
     * to null does not break them.
     */
    private List<CachedResource> resources = new ArrayList<>();

    // 配置文件的修改时间，不保存到文件
    private transient long lastModified;

    /**
     * One cached url with its local file path and two timestamps. updateResource sets path and
     * updatedTime together, and in this file only merge copies a createdTime.
     */
    public static class CachedResource {
        private String url;
        private String path;
        private long createdTime;
        private long updatedTime;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public void setCreatedTime(long createdTime) {
            this.createdTime = createdTime;
        }

        public long getUpdatedTime() {
            return updatedTime;
        }

        public void setUpdatedTime(long updatedTime) {
            this.updatedTime = updatedTime;
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public CachedResource getHtmlResource() {
        return htmlResource;
    }

    public void setHtmlResource(CachedResource htmlResource) {
        this.htmlResource = htmlResource;
    }

    /** 页面html的url */
    public String getUrl() {
        return htmlResource != null ? htmlResource.getUrl() : null;
    }

    /** 有缓存的html文件时页面可用 */
    public boolean isEnabled() {
        return htmlResource != null && htmlResource.getPath() != null;
    }

    public List<CachedResource> getResources() {
        return resources;
    }

    /**
     * Returns the first entry whose url equals the argument, so a later duplicate is never found.
     * A null list, a null url or null entries give no match.
     */
    public CachedResource getResource(String url) {
        if (resources == null) {
            return null;
        }
        for (CachedResource resource : resources) {
            if (resource != null && url != null && url.equals(resource.getUrl())) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Appends without looking for an existing url; putResource and updateResource do that check
     * before calling it.
     */
    public void addResource(CachedResource resource) {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        resources.add(resource);
    }

    /** 替换url对应的资源，没有则添加 */
    public void putResource(String url, CachedResource resource) {
        CachedResource old = getResource(url);
        if (old != null) {
            // indexOf finds the same object getResource returned, so the replacement lands in that
            // slot and list order is kept.
            resources.set(resources.indexOf(old), resource);
        } else {
            addResource(resource);
        }
    }

    /** 更新url对应资源的缓存路径和时间，没有则添加 */
    public void updateResource(String url, String path, long time) {
        CachedResource resource = getResource(url);
        // A new entry gets only url, path and updatedTime; its createdTime stays 0.
        if (resource == null) {
            resource = new CachedResource();
            resource.setUrl(url);
            addResource(resource);
        }
        resource.setPath(path);
        resource.setUpdatedTime(time);
    }

    /** 合并旧配置：保留旧配置中本配置没有的资源及html的创建时间 */
    public CachedPage merge(CachedPage old) {
        // old must not be null, since it is used without a check. Only resources whose url is
        // absent here are copied. For example, if this config has a.css and old has a.css and
        // b.js, only old's b.js is appended.
        if (old.getResources() != null) {
            for (CachedResource resource : old.getResources()) {
                if (resource != null && getResource(resource.getUrl()) == null) {
                    addResource(resource);
                }
            }
        }

        CachedResource oldHtml = old.getHtmlResource();
        // An old createdTime of 0 counts as unset and is not copied, so the html keeps its own
        // value. Nothing is copied when this config has no html resource.
        if (htmlResource != null && oldHtml != null && oldHtml.getCreatedTime() != 0) {
            htmlResource.setCreatedTime(oldHtml.getCreatedTime());
        }
        return this;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
