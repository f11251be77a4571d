package com.veldero.reader.ui.action;

import com.veldero.epub.PageRecord;
import com.veldero.reader.ui.widget.epub.EPUBScrollView;

import java.io.IOException;

/**
 * Bridge for the hidden counting view. It records the measured width of the document at the view's
 * page index, then resumes the counting task.
 */
class CHMReadingActivity$TaskCalcPageCount$JavaScriptInterfaceTmp {
    final CHMReadingActivity$TaskCalcPageCount task;

    CHMReadingActivity$TaskCalcPageCount$JavaScriptInterfaceTmp(CHMReadingActivity$TaskCalcPageCount calcTask) {
        this.task = calcTask;
    }

    public void execJsComplete() {
    }

    public void setContentWidth(int width) {
        // 2 is ST_STOP; widths that arrive after a stop are ignored.
        if (this.task.status != 2) {
            int pageIndex = this.task.calcWebView.getPageIndex();
            PageRecord pagerecord = new PageRecord();
            int pageCount;
            if (width == EPUBScrollView.screenWidth) {
                this.task.activity.epubReadView[pageIndex].setScalePageCount(1);
                this.task.activity.epubReadView[pageIndex].setScaleStartPage(this.task.activity.totalPage + 1);
                this.task.activity.epubReadView[pageIndex].setScaleEndPage(this.task.activity.totalPage + 1);
                pagerecord.index = pageIndex;
                pagerecord.contentWidth = width;
                pagerecord.pageCount = 1;
                pagerecord.startPage = this.task.activity.totalPage + 1;
                pagerecord.endPage = this.task.activity.totalPage + 1;
                pageCount = 1;
            } else {
                // Same formula as the task loop. For example, (36 + 3000) / 720 + 1 gives 5.
                pageCount = (CHMReadingActivity.marginSpace + width) / EPUBScrollView.screenWidth + 1;
                this.task.activity.epubReadView[pageIndex].setScalePageCount(pageCount);
                this.task.activity.epubReadView[pageIndex].setScaleStartPage(this.task.activity.totalPage + 1);
                this.task.activity.epubReadView[pageIndex].setScaleEndPage(this.task.activity.totalPage + pageCount);
                pagerecord.index = pageIndex;
                pagerecord.contentWidth = CHMReadingActivity.marginSpace + width;
                pagerecord.pageCount = pageCount;
                pagerecord.startPage = this.task.activity.totalPage + 1;
                pagerecord.endPage = this.task.activity.totalPage + pageCount;
            }
            this.task.activity.spineWebviewMap.put(Integer.valueOf(pageIndex), pagerecord);
            CHMReadingActivity readingActivity = this.task.activity;
            readingActivity.totalPage = readingActivity.totalPage + pageCount;
            this.task.activity.sbReadLocation.setMax(this.task.activity.totalPage);
            this.task.calcWebView.freeMemory();
            this.task.calcWebView.clearCache(false);
            this.task.loadComplete = true;
            // The visible view is resized only if it has not loaded and measured itself.
            if (!this.task.activity.epubReadView[pageIndex].isLoadCompleted())
                this.task.activity.sendMessage(this.task.activity.ADJUST_WEBVIEW_WIDTH_BAKPROGRESS, pageIndex, width);
            // 最后一个页面计算完毕，保存分页记录
            if (pageIndex == this.task.activity.epubReadView.length - 1) {
                this.task.calcWebView.destroy();
                this.task.activity.bakCalcComplete = true;
                try {
                    this.task.activity.epubKernel.saveReadRecord(this.task.activity.totalPage, this.task.activity.spineWebviewMap);
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
            }
            // Wakes the worker to go on to the next document.
            this.task.resume();
        }
    }
}
