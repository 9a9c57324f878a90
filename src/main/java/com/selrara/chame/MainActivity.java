package com.selrara.chame;

/**
 * The launcher activity. It hosts the React Native screens.
 */
public class MainActivity extends BaseActivity {
}
