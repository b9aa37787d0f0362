/*
 * Defines the export wizard as two required pages in order: first choosing notebooks, then the
 * encrypt list. The pages use their TAG constants as titles, and each page creates its own
 * fragment.
 */
package com.zalvono.dsnote.wizardpager.models;

import android.content.Context;

import androidx.annotation.Keep;

import com.zalvono.dsnote.wizardpager.pages.EncryptListPage;
import com.zalvono.dsnote.wizardpager.pages.NotebookListPage;
import com.tech.freak.wizardpager.model.AbstractWizardModel;
import com.tech.freak.wizardpager.model.PageList;

@Keep
public class ExportWizardModel extends AbstractWizardModel {

    public ExportWizardModel( Context context ) {
        super( context );
    }

    @Override
    protected PageList onNewRootPageList() {
        return new PageList(
                new NotebookListPage(this, NotebookListPage.TAG).setRequired(true),
                new EncryptListPage(this, EncryptListPage.TAG).setRequired(true)
        );
    }
}
