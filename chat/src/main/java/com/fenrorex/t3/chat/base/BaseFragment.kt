package com.fenrorex.t3.chat.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenrorex.travel3.common.mvp.IPresenter

/**
 * Base page: inflates setContentView(), then runs initPresenter, initViews, initEvent and
 * initData, in that order, since a page may build its model in initData with a callback made in
 * initEvent; release() runs when the page is destroyed.
 */
abstract class BaseFragment<P : IPresenter> : Fragment() {
    protected var presenter: P? = null
    private var contentView: View? = null

    abstract fun setContentView(): Int
    abstract fun initPresenter(): P?
    abstract fun initViews(savedInstanceState: Bundle?)
    abstract fun initEvent()
    abstract fun initData(savedInstanceState: Bundle?)
    abstract fun release()

    @Suppress("UNCHECKED_CAST")
    fun <T : View?> f(id: Int): T = contentView!!.findViewById<View>(id) as T

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to container itself;
        // container only supplies layout params.
        contentView = inflater.inflate(setContentView(), container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = initPresenter()
        initViews(savedInstanceState)
        initEvent()
        initData(savedInstanceState)
    }

    override fun onDestroy() {
        // Runs once per fragment, but the init steps run on every onViewCreated, so a rebuilt view
        // inits again with no release between.
        release()
        super.onDestroy()
    }
}
